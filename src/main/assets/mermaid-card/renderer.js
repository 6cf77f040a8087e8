// Renders Mermaid source to SVG with the bundled mermaid.min.js, for the Mermaid tool page and the
// diagram cards in the reading view. Labels are drawn as SVG text, so a diagram can also be painted
// onto a canvas for PNG export.
(function () {
  var counter = 0;
  window.MDViewerMermaid = {
    /** Resolves to the SVG markup of the diagram; rejects with the parser's error. */
    render: function (source, theme) {
      if (!window.mermaid) return Promise.reject(new Error('Mermaid is not available'));
      mermaid.initialize({
        startOnLoad: false,
        securityLevel: 'strict',
        suppressErrorRendering: true,
        theme: theme === 'dark' || theme === 'forest' || theme === 'neutral' ? theme : 'default',
        htmlLabels: false,
        flowchart: { htmlLabels: false }
      });
      return mermaid.render('mdv-mermaid-' + (++counter), source).then(function (result) {
        return result.svg;
      });
    },

    /** A theme that reads on the page: dark when the page's background colour is dark. */
    pageTheme: function () {
      var elements = [document.body, document.documentElement];
      for (var i = 0; i < elements.length; i++) {
        var rgb = getComputedStyle(elements[i]).backgroundColor.match(/[\d.]+/g) || [];
        // A transparent background shows what lies behind it.
        if (rgb.length >= 3 && (rgb.length < 4 || +rgb[3] > 0)) return (+rgb[0] + +rgb[1] + +rgb[2]) < 384 ? 'dark' : 'default';
      }
      return 'default';
    }
  };
})();

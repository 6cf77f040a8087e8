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
        theme: theme === 'dark' || theme === 'forest' || theme === 'neutral' ? theme : 'default',
        htmlLabels: false,
        flowchart: { htmlLabels: false }
      });
      return mermaid.render('mdv-mermaid-' + (++counter), source).then(function (result) {
        return result.svg;
      });
    },

    /** A theme that reads on the page: dark when the body's colour is dark. */
    pageTheme: function () {
      var rgb = (getComputedStyle(document.body).backgroundColor.match(/\d+/g) || [255, 255, 255]);
      return (+rgb[0] + +rgb[1] + +rgb[2]) < 384 ? 'dark' : 'default';
    }
  };
})();

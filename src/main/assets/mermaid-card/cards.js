// Diagram cards for the reading view: each rendered Mermaid block (a div.mermaid holding the source,
// inside div.mdviewer-mermaid-code-block with its "open in the Mermaid tool" link) is drawn as a
// diagram. The libraries are loaded from beside this script, so the same file works from the app's
// assets and from the version history's reader origin.
(function () {
  var script = document.currentScript;
  var base = script.src.replace(/mermaid-card\/cards\.js(\?.*)?$/, '');
  var chinese = /^zh/i.test(script.getAttribute('data-lang') || '');
  var FAILED = chinese ? '图表无法显示：' : 'The diagram cannot be shown: ';

  function load(src) {
    return new Promise(function (resolve, reject) {
      var element = document.createElement('script');
      element.src = src;
      element.onload = resolve;
      element.onerror = function () { reject(new Error('Cannot load ' + src)); };
      document.head.appendChild(element);
    });
  }

  function showError(block, error) {
    var message = document.createElement('div');
    message.className = 'mdv-mermaid-error';
    message.textContent = FAILED + (error && error.message ? error.message : String(error));
    block.appendChild(message);
  }

  function start() {
    var blocks = Array.prototype.slice.call(document.querySelectorAll('.mdviewer-mermaid-code-block .mermaid'));
    if (!blocks.length) return;
    var ready = window.MDViewerMermaid ? Promise.resolve()
      : (window.mermaid ? Promise.resolve() : load(base + 'mermaid/mermaid.min.js'))
        .then(function () { return load(base + 'mermaid-card/renderer.js'); });
    ready.then(function () {
      var theme = MDViewerMermaid.pageTheme();
      // One at a time: Mermaid keeps global state while it renders.
      return blocks.reduce(function (previous, block) {
        return previous.then(function () {
          var source = block.textContent;
          return MDViewerMermaid.render(source, theme).then(function (svg) {
            block.innerHTML = svg;
            block.classList.add('mdv-mermaid-rendered');
          }, function (error) {
            showError(block.parentNode, error);
          });
        });
      }, Promise.resolve());
    }, function (error) {
      blocks.forEach(function (block) { showError(block.parentNode, error); });
    });
  }

  if (script.hasAttribute('data-reader-auto')) {
    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
    else start();
  }
})();

// Reports the page's script errors to the app through the console (DiagnosticWebErrors reads the
// messages): the error type and the stack frames as " at name (file.js:line:column)", never the
// message text. The app seeds window.__mdDiagnosticOperation before it loads this script.
(function () {
  if (window.__mdvDiagnosticInstalled) return;
  window.__mdvDiagnosticInstalled = true;
  var operation = window.__mdDiagnosticOperation || {};
  var operationId = String(operation.operationId || '');
  var TYPES = ['Error', 'TypeError', 'RangeError', 'ReferenceError', 'SyntaxError', 'URIError',
    'EvalError', 'AggregateError'];
  if (/^[a-f0-9-]{36}$/.test(operationId)) console.log('MDVIEWER_DIAGNOSTIC_V2_CONTEXT:' + operationId);

  function frames(error) {
    var stack = error && typeof error.stack === 'string' ? error.stack : '';
    var lines = [];
    stack.split('\n').forEach(function (line) {
      // "    at render (file:///android_asset/x/cards.js:10:4)" becomes " at render (cards.js:10:4)".
      var match = /^\s*at (?:([A-Za-z0-9_.$<>]{1,96}) \()?.*?\/([A-Za-z0-9_.-]{1,96}\.(?:js|html)):(\d+):(\d+)\)?$/.exec(line);
      if (match) lines.push(' at ' + (match[1] || '<anonymous>') + ' (' + match[2] + ':' + match[3] + ':' + match[4] + ')');
    });
    return lines;
  }

  function report(reasonCode, error) {
    var type = error && TYPES.indexOf(error.name) >= 0 ? error.name : 'ExternalError';
    var lines = frames(error), stack = '', truncated = false;
    for (var i = 0; i < lines.length; i++) {
      if (stack.length + lines[i].length + 1 > 6000) { truncated = true; break; }
      stack += lines[i] + '\n';
    }
    console.log('MDVIEWER_DIAGNOSTIC_V2:' + JSON.stringify({
      operationId: operationId, reasonCode: reasonCode, type: type, stack: stack, truncated: truncated
    }));
  }

  window.addEventListener('error', function (event) {
    report('JS_UNHANDLED_ERROR', event.error);
  });
  window.addEventListener('unhandledrejection', function (event) {
    report('JS_UNHANDLED_REJECTION', event.reason);
  });
  // For pages that catch a render error themselves and still want it recorded.
  window.__mdvReportRenderError = function (error) {
    report('JS_HANDLED_RENDER_ERROR', error);
  };
})();

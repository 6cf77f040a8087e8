// Evaluated by ReaderPaginationController.goToSearchLine as
// MDViewerSourceTarget(preferredAnchor, {line, column, length}). Finds the element rendered from
// the search hit's source line (block elements carry their 0-based source line in the "line"
// attribute) or the element with the preferred id, and moves the reading view there. Returns true
// when it found one.
function MDViewerSourceTarget(preferredAnchor, target) {
  var element = preferredAnchor ? document.getElementById(preferredAnchor) : null;
  if (!element) {
    var best = null, bestLine = -1;
    Array.prototype.forEach.call(document.querySelectorAll('[line]'), function (candidate) {
      var line = parseInt(candidate.getAttribute('line'), 10);
      // The last element starting at or before the line is the innermost one holding it.
      if (line <= target.line && line >= bestLine) {
        best = candidate;
        bestLine = line;
      }
    });
    element = best;
  }
  if (!element) return false;
  var api = window.__mdviewerReaderPager;
  if (api) api.startDestination('ELEMENT', 0, -1, element, false);
  else element.scrollIntoView(true);
  return true;
}

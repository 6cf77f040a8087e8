// Loaded into every page ReaderFragment renders. It holds what the page needs beyond the pager that
// ReaderPaginationController installs itself (window.__mdviewerReaderPager):
// - window.MDViewerModeLayout: switching between paged and scrolling reading in place. capture()
//   records the reading position, apply() changes the layout and runs the host's display script,
//   settle() restores the position; apply and settle report to MDViewerReaderPager.onModeFrame.
// - task list checkboxes, which report a tick to MDViewerReader.onTaskToggled(ordinal, checked).
(function () {
  var captured = null;

  function pager() {
    return window.__mdviewerReaderPager;
  }

  function report(request, ready) {
    var api = pager();
    try {
      window.MDViewerReaderPager.onModeFrame(api ? api.documentGeneration : -1, request, !!ready);
    } catch (e) {}
  }

  // Two animation frames, so the new layout has been drawn before the host hears of it.
  function afterFrames(action) {
    requestAnimationFrame(function () { requestAnimationFrame(action); });
  }

  window.MDViewerModeLayout = {
    capture: function (request) {
      var api = pager();
      if (!api) return false;
      captured = {
        request: request,
        location: api.enabled ? api.capturePagedLocationAtRatio(0.5, 0.5, false)
          : api.captureAutomaticScrollLocation(false),
        progress: api.progress()
      };
      // The pager ignores layout changes while the mode changes.
      api.modeChanging = true;
      return true;
    },
    apply: function (request, paged, pageMode, after) {
      var api = pager();
      if (!api || !captured || captured.request !== request) return false;
      document.documentElement.setAttribute('data-mdviewer-page-mode', pageMode);
      api.modeChanging = false;
      // keepCaret: the position is restored by settle, not by the pager.
      if (!api.setEnabled(paged, false, true, true)) return false;
      api.modeChanging = true;
      try {
        if (after) after();
      } catch (e) {}
      afterFrames(function () { report(request, true); });
      return true;
    },
    settle: function (request, paged) {
      var api = pager();
      if (!api || !captured || captured.request !== request) return false;
      var state = captured;
      captured = null;
      api.modeChanging = false;
      api.invalidateModeViewport();
      var l = state.location;
      if (l) {
        api.restoreLocation(paged ? 'PAGED_TEXT_QUOTE_TO_PAGE' : 'SCROLL_TEXT_QUOTE_TO_VIEWPORT',
          l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7], l[8], false);
      } else {
        api.restore(state.progress);
      }
      api.schedule();
      if (paged) api.resumeFeedCandidates();
      afterFrames(function () { report(request, true); });
      return true;
    }
  };

  // Ordinals count the task boxes in document order, as ReaderTaskCheckboxPolicy counts the
  // task lines of the source.
  function wireTasks() {
    // Each task item's own box; in loose lists it sits inside the item's paragraph.
    var boxes = [];
    Array.prototype.forEach.call(document.querySelectorAll('li.task-list-item'), function (item) {
      var own = Array.prototype.filter.call(item.querySelectorAll('input[type=checkbox]'), function (box) {
        return box.closest('li') === item;
      });
      if (own.length) boxes.push(own[0]);
    });
    boxes.forEach(function (box, ordinal) {
      box.disabled = false;
      box.removeAttribute('readonly');
      box.addEventListener('change', function () {
        try {
          window.MDViewerReader.onTaskToggled(ordinal, box.checked);
        } catch (e) {}
      });
    });
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', wireTasks);
  else wireTasks();
})();

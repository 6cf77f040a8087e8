// The TIFF reader page. The app calls TiffViewer.open(page) once the page has loaded, then goTo(page)
// and zoomBy(factor); each load ends in TiffHost.finished(page, pageCount, error), where error is ""
// on success and the page is -1 with no pages on failure.
var TiffViewer = (function () {
  var buffer = null, pages = null, current = 0, zoom = 1;

  function finished(page, count, error) {
    if (window.TiffHost) TiffHost.finished(page, count, error);
  }

  function fail(error) {
    finished(-1, 0, error && error.reason ? error.reason : 'error');
  }

  function layout() {
    var canvas = document.getElementById('canvas');
    canvas.style.width = Math.round(window.innerWidth * zoom) + 'px';
    canvas.style.height = 'auto';
  }

  function show(page) {
    try {
      var index = Math.max(0, Math.min(pages.length - 1, page));
      var image = TiffDecoder.render(buffer, pages[index]);
      var canvas = document.getElementById('canvas');
      canvas.width = image.width;
      canvas.height = image.height;
      canvas.getContext('2d').putImageData(image, 0, 0);
      layout();
      document.getElementById('page').scrollTo(0, 0);
      current = index;
      finished(index, pages.length, '');
    } catch (error) {
      fail(error);
    }
  }

  return {
    open: function (page) {
      if (window.TiffHost) TiffHost.loading();
      fetch('document').then(function (response) {
        if (response.status === 413) throw Object.assign(new Error('file-limit'), { reason: 'file-limit' });
        if (!response.ok) throw new Error('unreadable');
        return response.arrayBuffer();
      }).then(function (data) {
        buffer = data;
        pages = TiffDecoder.pages(buffer);
        show(page);
      }).catch(fail);
    },

    goTo: function (page) {
      if (pages) show(page); else fail(null);
    },

    zoomBy: function (factor) {
      zoom = Math.max(0.25, Math.min(8, zoom * factor));
      if (pages) layout();
    }
  };
})();

// Shows the HEIC, HEIF and AVIF pictures of a Markdown page (img[data-mdviewer-heif]) that the
// WebView cannot decode itself. Such a picture's bytes come from its data URL or, for a local file,
// from the app's embedded-image URL; libheif decodes them in a worker made from
// MDViewerHeifWorkerSource (heif/worker-source.js), and the picture is shown as a PNG.
(function () {
  var RENDER_URL_PREFIX = 'https://appassets.androidplatform.net/mdviewer-embedded-heif/';
  var WORKER_MAIN = '\n;(' + function () {
    var decoder = null;
    self.onmessage = function (event) {
      var id = event.data.id;
      try {
        if (!decoder) decoder = new (libheif().HeifDecoder)();
        var images = decoder.decode(new Uint8Array(event.data.bytes));
        if (!images || !images.length) throw new Error('No picture in the file');
        var image = images[0], width = image.get_width(), height = image.get_height();
        image.display({ data: new Uint8ClampedArray(width * height * 4), width: width, height: height }, function (shown) {
          images.forEach(function (item) { if (item.free) item.free(); });
          if (!shown) {
            self.postMessage({ id: id, error: 'The picture cannot be decoded' });
            return;
          }
          self.postMessage({ id: id, width: width, height: height, pixels: shown.data.buffer }, [shown.data.buffer]);
        });
      } catch (error) {
        self.postMessage({ id: id, error: String(error && error.message || error) });
      }
    };
  } + ')();';

  var worker = null, pending = {}, nextId = 1;

  function decode(bytes) {
    if (!worker) {
      worker = new Worker(URL.createObjectURL(new Blob([self.MDViewerHeifWorkerSource, WORKER_MAIN],
        { type: 'application/javascript' })));
      worker.onmessage = function (event) {
        var done = pending[event.data.id];
        delete pending[event.data.id];
        if (done) done(event.data);
      };
    }
    return new Promise(function (resolve, reject) {
      var id = nextId++;
      pending[id] = function (result) {
        if (result.error) reject(new Error(result.error)); else resolve(result);
      };
      worker.postMessage({ id: id, bytes: bytes }, [bytes]);
    });
  }

  function bytesOf(image) {
    var source = image.getAttribute('src') || '';
    if (/^data:/i.test(source)) {
      var text = atob(source.substring(source.indexOf(',') + 1));
      var bytes = new Uint8Array(text.length);
      for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
      return Promise.resolve(bytes.buffer);
    }
    return fetch(RENDER_URL_PREFIX + encodeURIComponent(image.src)).then(function (response) {
      if (!response.ok) throw new Error('The picture cannot be read');
      return response.arrayBuffer();
    });
  }

  function show(image) {
    var original = image.getAttribute('src');
    bytesOf(image).then(decode).then(function (picture) {
      var canvas = document.createElement('canvas');
      canvas.width = picture.width;
      canvas.height = picture.height;
      canvas.getContext('2d').putImageData(
        new ImageData(new Uint8ClampedArray(picture.pixels), picture.width, picture.height), 0, 0);
      canvas.toBlob(function (blob) {
        image.setAttribute('data-mdviewer-original-src', original);
        image.src = URL.createObjectURL(blob);
      }, 'image/png');
    }).catch(function (error) {
      image.alt = image.alt || String(error && error.message || error);
    });
  }

  function start() {
    Array.prototype.forEach.call(document.querySelectorAll('img[data-mdviewer-heif="true"]'), function (image) {
      // Pictures the WebView shows itself (AVIF, mostly) are left alone.
      if (image.complete) {
        if (!image.naturalWidth) show(image);
      } else {
        image.addEventListener('error', function () { show(image); }, { once: true });
      }
    });
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
  else start();
})();

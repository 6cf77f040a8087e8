// The export page's side of ReaderExportSession. It draws the Mermaid diagrams, waits for pictures,
// fonts and formulas, and answers the session through window.mdExport:
//   freeze()            {ready, timeout, issues}: whether every resource has settled;
//   geometry(scale)     {height, version, preferred, safe, issues, images} in device pixels;
//   documentHeight(s)   the page height in device pixels; version counts layout changes;
//   accept(placeholder) puts the placeholder text in place of what failed;
//   resume(delta)       moves the 30 s deadline by the time the app was paused.
// An issue is {kind: image|diagram|formula|font|animation|width, detail, blocking}.
(function () {
  if (window.mdExport) return;
  var started = Date.now(), diagramsPending = 0, failed = [], version = 1;

  function name(url) {
    if (!url) return '';
    if (/^data:/i.test(url)) return 'data';
    var path = url.split(/[?#]/)[0];
    try { path = decodeURIComponent(path); } catch (ignored) {}
    return path.substring(path.lastIndexOf('/') + 1);
  }

  function issue(kind, detail) {
    return { kind: kind, detail: detail || '', blocking: false };
  }

  // Diagrams: every Mermaid block the page still holds as source.
  Array.prototype.forEach.call(document.querySelectorAll('div.mermaid'), function (block, index) {
    if (block.querySelector('svg')) return;
    if (!window.mermaid) {
      failed.push({ element: block, issue: issue('diagram', '#' + (index + 1)) });
      return;
    }
    diagramsPending++;
    mermaid.render('md-export-diagram-' + index, block.textContent).then(function (result) {
      block.innerHTML = result.svg;
    }, function (error) {
      // Mermaid leaves its error drawing in the page; it is not part of the document.
      var drawing = document.getElementById('dmd-export-diagram-' + index);
      if (drawing) drawing.parentNode.removeChild(drawing);
      failed.push({ element: block, issue: issue('diagram', error && error.message ? error.message : '#' + (index + 1)) });
    }).then(function () {
      diagramsPending--;
      version++;
    });
  });

  function pendingImages() {
    return Array.prototype.filter.call(document.images, function (image) { return !image.complete; });
  }

  function fontsLoading() {
    return document.fonts && document.fonts.status === 'loading';
  }

  function issues() {
    var list = failed.map(function (item) { return item.issue; });
    Array.prototype.forEach.call(document.images, function (image) {
      if (image.complete && !image.naturalWidth) list.push(issue('image', name(image.getAttribute('src'))));
      else if (/\.gif$/i.test(name(image.getAttribute('src')))) list.push(issue('animation', name(image.getAttribute('src'))));
    });
    if (document.querySelector('.mdviewer-math, .mdviewer-math-block') && !window.katex) list.push(issue('formula', 'KaTeX'));
    Array.prototype.forEach.call(document.querySelectorAll('.katex-error'), function (error) {
      list.push(issue('formula', error.textContent));
    });
    if (document.fonts) document.fonts.forEach(function (font) {
      if (font.status === 'error') list.push(issue('font', font.family));
    });
    if (document.documentElement.scrollWidth > window.innerWidth + 1) list.push(issue('width', ''));
    return list;
  }

  function placeholder(element, text) {
    var note = document.createElement('span');
    note.className = 'md-export-placeholder';
    note.textContent = text;
    element.parentNode.replaceChild(note, element);
  }

  function bottoms(elements, into) {
    var scrollY = window.scrollY;
    Array.prototype.forEach.call(elements, function (element) {
      var box = element.getBoundingClientRect();
      if (box.height > 0) into.push(box.bottom + scrollY);
    });
  }

  if (window.ResizeObserver) new ResizeObserver(function () { version++; }).observe(document.body);

  window.mdExport = {
    get version() { return version; },

    freeze: function () {
      document.documentElement.classList.add('md-export-frozen');
      var waiting = diagramsPending > 0 || pendingImages().length > 0 || fontsLoading();
      if (!waiting) return { ready: true, timeout: false, issues: issues() };
      if (Date.now() - started < 30000) return { ready: false, timeout: false, issues: [] };
      var late = pendingImages().map(function (image) { return issue('image', name(image.getAttribute('src'))); });
      if (diagramsPending > 0) late.push(issue('diagram', ''));
      if (fontsLoading()) late.push(issue('font', ''));
      return { ready: false, timeout: true, issues: issues().concat(late) };
    },

    documentHeight: function (scale) {
      return Math.round(Math.max(document.documentElement.scrollHeight, document.body.scrollHeight) * scale);
    },

    geometry: function (scale) {
      var preferred = [], safe = [], images = [];
      bottoms(document.body.children, preferred);
      bottoms(document.body.querySelectorAll('li, tr, blockquote > *, h1, h2, h3, h4, h5, h6'), safe);
      // Line boundaries inside running text.
      var range = document.createRange(), scrollY = window.scrollY;
      Array.prototype.forEach.call(document.body.querySelectorAll('p, li, pre, td, th'), function (element) {
        range.selectNodeContents(element);
        Array.prototype.forEach.call(range.getClientRects(), function (line) { safe.push(line.bottom + scrollY); });
      });
      Array.prototype.forEach.call(document.body.querySelectorAll('img, svg, canvas, video'), function (element) {
        var box = element.getBoundingClientRect();
        if (box.height > 0) images.push([Math.round((box.top + scrollY) * scale), Math.round((box.bottom + scrollY) * scale)]);
      });
      function device(list) {
        return list.map(function (value) { return Math.round(value * scale); })
          .filter(function (value, index, all) { return value > 0 && all.indexOf(value) === index; });
      }
      return {
        height: this.documentHeight(scale), version: version,
        preferred: device(preferred), safe: device(safe), issues: issues(), images: images
      };
    },

    accept: function (text) {
      failed.forEach(function (item) { if (item.element.parentNode) placeholder(item.element, text); });
      failed = [];
      Array.prototype.slice.call(document.images).forEach(function (image) {
        if (!image.complete || !image.naturalWidth) placeholder(image, text);
      });
      Array.prototype.slice.call(document.querySelectorAll('.katex-error')).forEach(function (error) {
        placeholder(error, text);
      });
      if (document.querySelector('.mdviewer-math, .mdviewer-math-block') && !window.katex) {
        Array.prototype.slice.call(document.querySelectorAll('.mdviewer-math, .mdviewer-math-block')).forEach(function (math) {
          placeholder(math, text);
        });
      }
      diagramsPending = 0;
      started = Date.now();
      version++;
    },

    resume: function (delta) {
      started += delta;
    }
  };
})();

// The EPUB and CHM reading page of EpubReaderActivity. The app serves the book's members under
// payload.base and drives the page through EpubUI: open(payload), applySettings(settings),
// command(name, value), adSpace(), back(), flush() and fail(message). The page answers through
// EpubHost.event(json) with events of these types: ready, state, location, bookmark, searchResults,
// toggleChrome, imageVisible, modeStart, settings, modeReady, modeError, fontLoadFailed, error, close.
var EpubUI = (function () {
  var book = null, settings = {}, bookmarks = [];
  var index = -1, page = 0, pages = 1, layout = 0, turns = 0;
  var chromeVisible = false, chromeBlocked = false;
  var modeSerial = 0, pendingModeSerial = 0;
  var searchRequest = 0, locationTimer = 0;
  var viewport, content, imageView, message;

  function post(event) {
    if (window.EpubHost) EpubHost.event(JSON.stringify(event));
  }

  function report(error) {
    post({ type: 'error', message: error && error.message ? error.message : String(error) });
  }

  // ---- Book members -------------------------------------------------------------------------

  function encodePath(path) {
    return path.split('/').map(encodeURIComponent).join('/');
  }

  /** The member a link points to from the member at "from", with its fragment; null if outside. */
  function resolve(from, href) {
    try {
      var url = new URL(href, 'https://book.invalid/' + encodePath(from));
      if (url.host !== 'book.invalid') return null;
      return { path: decodeURIComponent(url.pathname.substring(1)), fragment: decodeURIComponent(url.hash.substring(1)) };
    } catch (error) {
      return null;
    }
  }

  function fetchMember(path) {
    return fetch(book.base + encodePath(path)).then(function (response) {
      if (!response.ok) throw new Error(path);
      return response.arrayBuffer();
    });
  }

  // CHM pages are in the code page of the book's language unless they name their own charset.
  var CHM_ENCODINGS = { 2052: 'gbk', 4100: 'gbk', 1028: 'big5', 3076: 'big5', 5124: 'big5', 1041: 'shift_jis',
    1042: 'euc-kr', 1049: 'windows-1251', 1032: 'windows-1253', 1055: 'windows-1254' };

  function decodeText(buffer) {
    var bytes = new Uint8Array(buffer);
    if (book.format !== 'chm') return new TextDecoder('utf-8').decode(bytes);
    var head = String.fromCharCode.apply(null, bytes.subarray(0, 1024));
    var named = /charset\s*=\s*["']?([A-Za-z0-9_-]+)/i.exec(head);
    var encoding = named ? named[1] : CHM_ENCODINGS[book.languageId] || 'windows-1252';
    try {
      return new TextDecoder(encoding).decode(bytes);
    } catch (error) {
      return new TextDecoder('windows-1252').decode(bytes);
    }
  }

  function readText(path) {
    return fetchMember(path).then(decodeText);
  }

  function parse(path, text) {
    var xml = /\.(xhtml|xml|opf|ncx)$/i.test(path);
    var document = new DOMParser().parseFromString(text, xml ? 'application/xhtml+xml' : 'text/html');
    if (xml && document.getElementsByTagName('parsererror').length) {
      document = new DOMParser().parseFromString(text, 'text/html');
    }
    return document;
  }

  function children(node, name) {
    return Array.prototype.slice.call(node.getElementsByTagNameNS('*', name));
  }

  function textOf(node) {
    return node ? (node.textContent || '').replace(/\s+/g, ' ').trim() : '';
  }

  // ---- Package: spine, contents and metadata -------------------------------------------------

  function readEpubPackage() {
    return readText('META-INF/container.xml').then(function (text) {
      var rootfile = children(parse('container.xml', text), 'rootfile')[0];
      if (!rootfile) throw new Error('No package document');
      var opfPath = rootfile.getAttribute('full-path');
      return readText(opfPath).then(function (opfText) {
        var opf = parse(opfPath, opfText);
        var items = {}, publication = { spine: [], toc: [] };
        children(opf, 'item').forEach(function (item) {
          var target = resolve(opfPath, item.getAttribute('href') || '');
          if (target) items[item.getAttribute('id')] = { path: target.path, type: item.getAttribute('media-type') || '',
            properties: item.getAttribute('properties') || '' };
        });
        publication.title = textOf(children(opf, 'title')[0]);
        publication.author = textOf(children(opf, 'creator')[0]);
        publication.language = textOf(children(opf, 'language')[0]);
        var coverMeta = children(opf, 'meta').filter(function (meta) { return meta.getAttribute('name') === 'cover'; })[0];
        var cover = coverMeta && items[coverMeta.getAttribute('content')];
        Object.keys(items).forEach(function (id) {
          if (/(^|\s)cover-image(\s|$)/.test(items[id].properties)) cover = items[id];
        });
        publication.cover = cover ? cover.path : '';
        children(opf, 'itemref').forEach(function (ref) {
          var item = items[ref.getAttribute('idref')];
          if (item) publication.spine.push({ path: item.path, linear: ref.getAttribute('linear') !== 'no' });
        });
        var nav = Object.keys(items).map(function (id) { return items[id]; })
          .filter(function (item) { return /(^|\s)nav(\s|$)/.test(item.properties); })[0];
        var spineElement = children(opf, 'spine')[0];
        var ncx = spineElement && items[spineElement.getAttribute('toc')];
        var contents = nav ? readText(nav.path).then(function (text) { return navContents(nav.path, text); })
          : ncx ? readText(ncx.path).then(function (text) { return ncxContents(ncx.path, text); })
          : Promise.resolve([]);
        return contents.catch(function () { return []; }).then(function (toc) {
          publication.toc = toc;
          return publication;
        });
      });
    });
  }

  function navContents(path, text) {
    var document = parse(path, text), rows = [];
    var navs = children(document, 'nav');
    var toc = navs.filter(function (nav) { return /toc/.test(nav.getAttribute('epub:type') || nav.getAttributeNS('http://www.idpf.org/2007/ops', 'type') || ''); })[0] || navs[0];
    (function walk(list, depth) {
      Array.prototype.forEach.call(list ? list.children : [], function (item) {
        var link = Array.prototype.filter.call(item.children, function (child) { return /^(a|span)$/i.test(child.localName); })[0];
        var target = link && link.getAttribute('href') ? resolve(path, link.getAttribute('href')) : null;
        rows.push({ title: textOf(link), path: target ? target.path : '', fragment: target ? target.fragment : '', depth: depth });
        walk(Array.prototype.filter.call(item.children, function (child) { return /^ol$/i.test(child.localName); })[0], depth + 1);
      });
    })(toc ? children(toc, 'ol')[0] : null, 0);
    return rows;
  }

  function ncxContents(path, text) {
    var rows = [];
    (function walk(parent, depth) {
      Array.prototype.forEach.call(parent.children, function (point) {
        if (point.localName !== 'navPoint') return;
        var source = children(point, 'content')[0];
        var target = source ? resolve(path, source.getAttribute('src') || '') : null;
        rows.push({ title: textOf(children(point, 'text')[0]), path: target ? target.path : '',
          fragment: target ? target.fragment : '', depth: depth });
        walk(point, depth + 1);
      });
    })(children(parse(path, text), 'navMap')[0] || { children: [] }, 0);
    return rows;
  }

  function readChmPackage() {
    var publication = { title: book.name.replace(/\.chm$/i, ''), author: '', language: '', cover: '', spine: [], toc: [] };
    var pages = Object.keys(book.sizes).filter(function (path) { return /\.html?$/i.test(path); });
    var sitemap = Object.keys(book.sizes).filter(function (path) { return /\.hhc$/i.test(path); })[0];
    var contents = sitemap ? readText(sitemap).then(function (text) {
      var document = new DOMParser().parseFromString(text, 'text/html');
      Array.prototype.forEach.call(document.querySelectorAll('object'), function (object) {
        var name = '', local = '';
        Array.prototype.forEach.call(object.querySelectorAll('param'), function (param) {
          var key = (param.getAttribute('name') || '').toLowerCase();
          if (key === 'name') name = param.getAttribute('value') || '';
          if (key === 'local') local = param.getAttribute('value') || '';
        });
        var depth = 0;
        for (var node = object.parentNode; node && node !== document.body; node = node.parentNode) if (/^ul$/i.test(node.localName)) depth++;
        var target = local ? resolve(sitemap, local) : null;
        if (name) publication.toc.push({ title: name, path: target ? target.path : '', fragment: target ? target.fragment : '',
          depth: Math.max(0, depth - 1) });
      });
    }).catch(function () {}) : Promise.resolve();
    return contents.then(function () {
      var seen = {};
      publication.toc.forEach(function (row) {
        if (row.path && book.sizes[row.path] !== undefined && !seen[row.path] && /\.html?$/i.test(row.path)) {
          seen[row.path] = true;
          publication.spine.push({ path: row.path, linear: true });
        }
      });
      if (!publication.spine.length) {
        pages.sort().forEach(function (path) { publication.spine.push({ path: path, linear: true }); });
      }
      return publication;
    });
  }

  // ---- Chapters ------------------------------------------------------------------------------

  function chapterTitle(item) {
    for (var i = 0; i < book.toc.length; i++) if (book.toc[i].path === item.path && book.toc[i].title) return book.toc[i].title;
    return item.title || item.path.substring(item.path.lastIndexOf('/') + 1);
  }

  function linear() {
    return book.spine.filter(function (item) { return item.linear; });
  }

  function cleanChapter(path, document) {
    var body = document.body || document.getElementsByTagNameNS('*', 'body')[0] || document.documentElement;
    var holder = window.document.createElement('div');
    Array.prototype.forEach.call(body.childNodes, function (node) {
      holder.appendChild(window.document.importNode(node, true));
    });
    Array.prototype.forEach.call(holder.querySelectorAll('script, style, link, iframe, object, embed, form, input, button, textarea, select, meta, base'),
      function (node) { node.parentNode.removeChild(node); });
    Array.prototype.forEach.call(holder.querySelectorAll('*'), function (node) {
      Array.prototype.slice.call(node.attributes).forEach(function (attribute) {
        if (/^on/i.test(attribute.name)) node.removeAttribute(attribute.name);
      });
      if (node.id) node.id = 'epub-' + node.id;
    });
    Array.prototype.forEach.call(holder.querySelectorAll('img[src]'), function (image) {
      var target = resolve(path, image.getAttribute('src'));
      if (target && book.sizes[target.path] !== undefined) image.setAttribute('src', book.base + encodePath(target.path));
      else image.removeAttribute('src');
    });
    Array.prototype.forEach.call(holder.querySelectorAll('image'), function (image) {
      var href = image.getAttribute('href') || image.getAttributeNS('http://www.w3.org/1999/xlink', 'href');
      var target = href ? resolve(path, href) : null;
      if (target && book.sizes[target.path] !== undefined) image.setAttribute('href', book.base + encodePath(target.path));
    });
    Array.prototype.forEach.call(holder.querySelectorAll('a[href]'), function (link) {
      var target = resolve(path, link.getAttribute('href'));
      link.removeAttribute('href');
      if (target) link.setAttribute('data-epub-path', target.path + '#' + target.fragment);
    });
    return holder;
  }

  function showChapter(newIndex) {
    var item = book.spine[newIndex];
    return readText(item.path).then(function (text) {
      var holder = cleanChapter(item.path, parse(item.path, text));
      content.innerHTML = '';
      while (holder.firstChild) content.appendChild(holder.firstChild);
      var end = window.document.createElement('span');
      end.id = 'epub-ui-end';
      content.appendChild(end);
      index = newIndex;
      return waitForImages();
    });
  }

  function waitForImages() {
    var pending = Array.prototype.filter.call(content.querySelectorAll('img'), function (image) { return !image.complete; });
    return Promise.all(pending.map(function (image) {
      return new Promise(function (done) {
        image.addEventListener('load', done);
        image.addEventListener('error', done);
      });
    }));
  }

  // ---- Layout and position -------------------------------------------------------------------

  function paged() {
    return settings.mode === 'paged';
  }

  function width() {
    return viewport.clientWidth;
  }

  function height() {
    return viewport.clientHeight;
  }

  function measure() {
    layout++;
    if (paged()) {
      pages = Math.max(1, Math.round(content.scrollWidth / Math.max(1, width())));
    } else {
      pages = Math.max(1, Math.ceil(content.scrollHeight / Math.max(1, height())));
    }
  }

  function showPage(number) {
    if (paged()) {
      page = Math.max(0, Math.min(pages - 1, number));
      content.style.transform = 'translateX(' + (-page * width()) + 'px)';
    } else {
      viewport.scrollTop = number * height();
      page = Math.floor(viewport.scrollTop / Math.max(1, height()));
    }
  }

  function progress() {
    if (!paged()) {
      var range = content.scrollHeight - height();
      return range > 0 ? Math.min(1, viewport.scrollTop / range) : 0;
    }
    return pages > 1 ? page / (pages - 1) : 0;
  }

  function goToProgress(value) {
    if (paged()) showPage(Math.round(Math.max(0, Math.min(1, value)) * (pages - 1)));
    else viewport.scrollTop = Math.max(0, Math.min(1, value)) * Math.max(0, content.scrollHeight - height());
  }

  /** The page of an element of the chapter. */
  function pageOf(element) {
    var box = element.getBoundingClientRect();
    if (paged()) return Math.floor((box.left + page * width()) / Math.max(1, width()));
    return Math.floor((box.top + viewport.scrollTop) / Math.max(1, height()));
  }

  function goToElement(element) {
    if (paged()) showPage(pageOf(element));
    else viewport.scrollTop = element.getBoundingClientRect().top + viewport.scrollTop;
  }

  function weight(item) {
    return Math.max(1, item.weight || 1);
  }

  function overall() {
    var items = linear(), before = 0, total = 0;
    var current = book.spine[index];
    items.forEach(function (item) {
      if (items.indexOf(current) > items.indexOf(item)) before += weight(item);
      total += weight(item);
    });
    if (!current.linear) return total ? before / total : 0;
    return total ? (before + progress() * weight(current)) / total : 0;
  }

  function location() {
    return { epubPath: book.spine[index].path, epubFragment: '', progress: progress(), bookProgress: overall(),
      heading: chapterTitle(book.spine[index]), text: '', occurrence: 0, updatedAt: Date.now() };
  }

  function marked() {
    var path = book.spine[index].path;
    return bookmarks.some(function (mark) {
      var place = mark.location || {};
      if (place.epubPath !== path) return false;
      if (!paged()) return Math.abs((place.progress || 0) - progress()) < 0.02;
      return Math.round((place.progress || 0) * (pages - 1)) === page;
    });
  }

  function publishState() {
    if (!paged()) page = Math.floor(viewport.scrollTop / Math.max(1, height()));
    var items = linear(), current = book.spine[index];
    post({
      type: 'state', path: current.path, page: page + 1, pages: pages, layout: layout,
      chapter: Math.max(0, items.indexOf(current)) + 1, chapters: Math.max(1, items.length),
      overall: overall(), progress: progress(), turns: turns, title: chapterTitle(current), marked: marked()
    });
    clearTimeout(locationTimer);
    locationTimer = setTimeout(flush, 800);
  }

  function flush() {
    clearTimeout(locationTimer);
    if (book && index >= 0) post({ type: 'location', location: location(), overall: overall() });
  }

  /** Opens a spine item at a place: {fragment}, {textOffset, length} or {progress}. */
  function go(spineIndex, place) {
    place = place || {};
    var ready = spineIndex === index ? Promise.resolve() : showChapter(spineIndex);
    return ready.then(function () {
      content.style.transform = '';
      viewport.scrollTop = 0;
      page = 0;
      measure();
      var element = place.fragment ? window.document.getElementById('epub-' + place.fragment) : null;
      var match = typeof place.textOffset === 'number' ? markText(place.textOffset, place.length || 0) : null;
      if (match) goToElement(match);
      else if (element) goToElement(element);
      else goToProgress(place.progress || 0);
      publishState();
    });
  }

  function spineIndexOf(path) {
    for (var i = 0; i < book.spine.length; i++) if (book.spine[i].path === path) return i;
    return -1;
  }

  function goToLocation(place) {
    var found = place ? spineIndexOf(place.epubPath) : -1;
    if (found < 0) found = book.spine.indexOf(linear()[0] || book.spine[0]);
    return go(found, place ? { fragment: place.epubFragment, progress: place.progress, textOffset: place.textOffset,
      length: place.length } : {});
  }

  function turn(direction) {
    if (!book || index < 0) return;
    if (paged() ? page + direction >= 0 && page + direction < pages : false) {
      showPage(page + direction);
      turns++;
      publishState();
      return;
    }
    var items = linear(), position = items.indexOf(book.spine[index]);
    var next = items[position + direction];
    if (!next) return;
    turns++;
    go(book.spine.indexOf(next), { progress: direction > 0 ? 0 : 1 }).catch(report);
  }

  /** Wraps the chapter text from offset in a highlight and returns it. */
  function markText(offset, length) {
    var walker = window.document.createTreeWalker(content, NodeFilter.SHOW_TEXT), node, seen = 0;
    while ((node = walker.nextNode())) {
      if (seen + node.data.length > offset) {
        var range = window.document.createRange();
        range.setStart(node, offset - seen);
        range.setEnd(node, Math.min(node.data.length, offset - seen + Math.max(1, length)));
        var mark = window.document.createElement('span');
        mark.className = 'epub-ui-match';
        range.surroundContents(mark);
        return mark;
      }
      seen += node.data.length;
    }
    return null;
  }

  // ---- Settings ------------------------------------------------------------------------------

  var loadedFonts = {};

  function loadFont(family, url) {
    if (!family || !url || loadedFonts[url]) return;
    loadedFonts[url] = true;
    new FontFace(family, 'url("' + url + '")').load().then(function (face) {
      window.document.fonts.add(face);
      if (book && index >= 0) relayout();
    }, function () {
      delete loadedFonts[url];
      post({ type: 'fontLoadFailed', fontUrl: url, mode: settings.mode });
    });
  }

  function applyStyles() {
    var body = window.document.body;
    body.className = paged() ? 'paged' : 'scroll';
    body.style.background = settings.background || '';
    body.style.color = settings.color || '';
    var margin = Math.max(0, settings.margin || 16), vertical = 24;
    content.style.fontSize = (settings.fontSize || 18) + 'px';
    content.style.lineHeight = String(settings.lineHeight || 1.6);
    var family = settings.fontFamily || 'system-ui';
    content.style.fontFamily = /^(serif|sans-serif|system-ui)$/.test(family) ? family
      : '"' + family.replace(/"/g, '') + '", system-ui';
    content.style.padding = vertical + 'px ' + margin + 'px';
    if (paged()) {
      content.style.columnWidth = Math.max(1, width() - 2 * margin) + 'px';
      content.style.columnGap = 2 * margin + 'px';
    } else {
      content.style.columnWidth = '';
      content.style.columnGap = '';
      content.style.transform = '';
    }
    var spacing = window.document.getElementById('epub-ui-spacing') || window.document.head.appendChild(
      Object.assign(window.document.createElement('style'), { id: 'epub-ui-spacing' }));
    spacing.textContent = '#epub-ui-content p { margin-top: 0; margin-bottom: ' + (settings.paragraphSpacing || 0.8) + 'em; }';
    loadFont(settings.appFontFamily, settings.appFontUrl);
    if (settings.fontUrl) loadFont(settings.fontFamily, settings.fontUrl);
  }

  function relayout() {
    var keep = progress();
    applyStyles();
    content.style.transform = '';
    measure();
    goToProgress(keep);
    publishState();
  }

  // ---- Input ---------------------------------------------------------------------------------

  function onTap(event) {
    if (!book || index < 0) return;
    var link = event.target.closest ? event.target.closest('[data-epub-path]') : null;
    if (link && !chromeVisible && !chromeBlocked) {
      var target = link.getAttribute('data-epub-path').split('#');
      var found = spineIndexOf(target[0]);
      if (found >= 0) {
        go(found, { fragment: target.slice(1).join('#') }).catch(report);
        return;
      }
    }
    if (event.target.localName === 'img' && !chromeVisible && !chromeBlocked) {
      imageView.querySelector('img').src = event.target.src;
      imageView.classList.add('open');
      post({ type: 'imageVisible', visible: true });
      return;
    }
    var x = event.clientX / Math.max(1, width());
    if (chromeVisible || chromeBlocked || !paged() || (x > 0.3 && x < 0.7)) {
      post({ type: 'toggleChrome' });
      return;
    }
    turn(x >= 0.7 || settings.oneHanded ? 1 : -1);
  }

  function closeImage() {
    if (!imageView.classList.contains('open')) return false;
    imageView.classList.remove('open');
    post({ type: 'imageVisible', visible: false });
    return true;
  }

  var touchStart = null;

  function install() {
    viewport = document.getElementById('epub-ui-viewport');
    content = document.getElementById('epub-ui-content');
    imageView = document.getElementById('epub-ui-image');
    message = document.getElementById('epub-ui-message');
    viewport.addEventListener('click', onTap);
    imageView.addEventListener('click', closeImage);
    message.addEventListener('click', function () { post({ type: 'close' }); });
    viewport.addEventListener('touchstart', function (event) { touchStart = event.touches[0]; }, { passive: true });
    viewport.addEventListener('touchend', function (event) {
      var end = event.changedTouches[0];
      if (!touchStart || !paged() || chromeBlocked) return;
      var dx = end.clientX - touchStart.clientX;
      if (Math.abs(dx) > 48 && Math.abs(dx) > Math.abs(end.clientY - touchStart.clientY)) {
        event.preventDefault();
        turn(dx < 0 ? 1 : -1);
      }
      touchStart = null;
    });
    viewport.addEventListener('scroll', function () { if (!paged() && book && index >= 0) publishState(); });
    window.addEventListener('resize', function () { if (book && index >= 0) relayout(); });
  }

  // ---- Search --------------------------------------------------------------------------------

  function search(query, request) {
    searchRequest = request;
    var needle = query.toLowerCase(), total = 0, errors = 0;
    return book.spine.reduce(function (previous, item) {
      return previous.then(function () {
        if (searchRequest !== request || total >= 500) return;
        return readText(item.path).then(function (text) {
          var chapter = cleanChapter(item.path, parse(item.path, text)).textContent;
          var lower = chapter.toLowerCase(), hits = [], at = lower.indexOf(needle);
          while (at >= 0 && total + hits.length < 500) {
            hits.push({
              title: chapterTitle(item), length: query.length,
              text: chapter.substring(Math.max(0, at - 30), at + query.length + 30).replace(/\s+/g, ' ').trim(),
              location: { epubPath: item.path, progress: chapter.length ? at / chapter.length : 0, textOffset: at }
            });
            at = lower.indexOf(needle, at + needle.length);
          }
          total += hits.length;
          if (hits.length && searchRequest === request) post({ type: 'searchResults', request: request, hits: hits, done: false });
        }, function () { errors++; });
      });
    }, Promise.resolve()).then(function () {
      if (searchRequest === request) post({ type: 'searchResults', request: request, hits: [], done: true, total: total, errors: errors });
    });
  }

  // ---- Commands from the app -----------------------------------------------------------------

  var commands = {
    chrome: function (value) {
      chromeVisible = !!value.visible;
      chromeBlocked = !!value.blocked;
    },
    seek: function (value) {
      var items = linear(), total = 0, target = Math.max(0, Math.min(1, value.fraction || 0));
      items.forEach(function (item) { total += weight(item); });
      var goal = target * total, before = 0;
      for (var i = 0; i < items.length; i++) {
        var end = before + weight(items[i]);
        if (goal < end || i === items.length - 1) {
          return go(book.spine.indexOf(items[i]), { progress: (goal - before) / weight(items[i]) });
        }
        before = end;
      }
    },
    go: function (value) {
      var place = value.location || {};
      return goToLocation({ epubPath: place.epubPath, epubFragment: place.epubFragment, progress: place.progress,
        textOffset: place.textOffset, length: value.matchLength });
    },
    search: function (value) {
      return search(String(value.query || ''), value.request);
    },
    cancelSearch: function () {
      searchRequest = -1;
    },
    bookmark: function (value) {
      if (value.action === 'remove') {
        bookmarks = bookmarks.filter(function (mark) { return mark.id !== value.id; });
        post({ type: 'bookmark', action: 'remove', bookmark: { id: value.id } });
      } else {
        var current = book.spine[index];
        var mark = { id: 'b' + Date.now().toString(36) + Math.floor(Math.random() * 1e6).toString(36),
          title: chapterTitle(current) + ' · ' + Math.round(overall() * 100) + '%', createdAt: Date.now(), location: location() };
        bookmarks.push(mark);
        post({ type: 'bookmark', action: 'add', bookmark: mark });
      }
      publishState();
    },
    mode: function (value) {
      var serial = ++modeSerial;
      pendingModeSerial = serial;
      post({ type: 'modeStart', serial: serial, mode: value.mode });
      post({ type: 'settings', serial: serial, settings: { mode: value.mode } });
    }
  };

  function fail(text) {
    message.textContent = text;
    message.classList.add('open');
  }

  window.addEventListener('DOMContentLoaded', install);

  return {
    open: function (payload) {
      settings = payload.settings || {};
      bookmarks = payload.bookmarks || [];
      book = { name: payload.name || '', format: payload.format || 'epub', base: payload.base, bookId: payload.bookId,
        languageId: payload.languageId, sizes: {} };
      (payload.entries || []).forEach(function (entry) { book.sizes[entry.path] = entry.size || 0; });
      applyStyles();
      (book.format === 'chm' ? readChmPackage() : readEpubPackage()).then(function (publication) {
        publication.spine.forEach(function (item) {
          item.weight = Math.max(1, Math.round((book.sizes[item.path] || 0) / 1024));
        });
        book.spine = publication.spine;
        book.toc = publication.toc;
        if (!linear().length) throw new Error('No readable chapters');
        publication.spine.forEach(function (item) { item.title = chapterTitle(item); });
        post({ type: 'ready', publication: publication });
        return goToLocation(payload.location);
      }).catch(function (error) {
        report(error);
      });
    },

    applySettings: function (value) {
      var serial = value.modeSerial || 0;
      settings = value;
      if (!book || index < 0) {
        applyStyles();
        return;
      }
      try {
        relayout();
        if (serial && serial === pendingModeSerial) post({ type: 'modeReady', serial: serial });
      } catch (error) {
        if (serial) post({ type: 'modeError', serial: serial, message: error.message });
        else report(error);
      }
    },

    command: function (name, value) {
      if (!book || index < 0 || !commands[name]) return;
      try {
        var result = commands[name](value || {});
        if (result && result.catch) result.catch(report);
      } catch (error) {
        report(error);
      }
    },

    /** A free band below the end of a chapter on the current page, for the app's feed. */
    adSpace: function () {
      if (!book || index < 0 || !paged()) return null;
      var end = window.document.getElementById('epub-ui-end');
      if (!end || pageOf(end) !== page) return null;
      var top = end.getBoundingClientRect().bottom + 16, bottom = height() - 24;
      if (bottom - top < height() / 4) return null;
      return { page: page + 1, layout: layout, width: width(), height: height(), top: top, bottom: bottom };
    },

    back: function () {
      return closeImage();
    },

    flush: flush,
    fail: fail
  };
})();

// Decodes TIFF files with UTIF.js. Failures carry the reason the app shows: "unsupported" for a
// compression or layout UTIF cannot read, "limit" for too many pages or too large a page.
var TiffDecoder = (function () {
  var MAX_PAGES = 1024;
  var MAX_PIXELS = 64 * 1024 * 1024;

  function failure(reason) {
    var error = new Error(reason);
    error.reason = reason;
    return error;
  }

  return {
    /** The image directories of the file, one per page (sub-images left out). */
    pages: function (buffer) {
      var pages;
      try {
        pages = UTIF.decode(buffer).filter(function (ifd) { return ifd.t256 && ifd.t257; });
      } catch (error) {
        throw failure('unsupported');
      }
      if (!pages.length) throw failure('unsupported');
      if (pages.length > MAX_PAGES) throw failure('limit');
      return pages;
    },

    /** The page's pixels as ImageData. */
    render: function (buffer, page) {
      var width = page.t256[0], height = page.t257[0];
      if (width * height > MAX_PIXELS) throw failure('limit');
      var rgba;
      try {
        UTIF.decodeImage(buffer, page);
        rgba = UTIF.toRGBA8(page);
      } catch (error) {
        throw failure('unsupported');
      }
      if (!page.width || !page.height || rgba.length < page.width * page.height * 4) throw failure('unsupported');
      return new ImageData(new Uint8ClampedArray(rgba.buffer, rgba.byteOffset, page.width * page.height * 4),
        page.width, page.height);
    }
  };
})();

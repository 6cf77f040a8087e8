// Shows a .docx document in the reader: the page holds the file's bytes as Base64 in a script
// element, and mammoth.js turns them into HTML. MDViewerWord.state tells "loading", "ready" or "error".
window.MDViewerWord = {
  state: 'loading',

  fromElement: function (target, bytesElement, unreadable) {
    var word = this;
    function fail() {
      target.textContent = unreadable;
      word.state = 'error';
    }
    try {
      var text = atob((bytesElement.textContent || '').trim());
      var bytes = new Uint8Array(text.length);
      for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
      // The bytes are no longer needed in the page once decoded.
      bytesElement.textContent = '';
      mammoth.convertToHtml({ arrayBuffer: bytes.buffer }).then(function (result) {
        target.innerHTML = result.value;
        word.state = 'ready';
      }, fail);
    } catch (error) {
      fail();
    }
  }
};

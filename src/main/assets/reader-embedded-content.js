// A tap on a button made by ReaderEmbeddedContent puts the embed it stands for (kept in its
// data-mdviewer-embed attribute) in its place.
document.addEventListener('click', function (event) {
  var button = event.target && event.target.closest ? event.target.closest('button.mdviewer-embed-load') : null;
  if (!button) return;
  event.preventDefault();
  var holder = document.createElement('div');
  holder.innerHTML = button.getAttribute('data-mdviewer-embed') || '';
  var embed = holder.firstElementChild;
  if (embed && button.parentNode) button.parentNode.replaceChild(embed, button);
});

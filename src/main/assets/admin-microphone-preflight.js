// Asks the app (window.GalrotorMicrophone) before the page's getUserMedia takes audio. Injected at
// document start and again after each load, so it installs itself once.
(() => {
  const port = window.GalrotorMicrophone;
  const media = navigator.mediaDevices;
  if (!port || !media || !media.getUserMedia || media.__galrotorPreflight) return;
  Object.defineProperty(media, '__galrotorPreflight', { value: true });
  const open = media.getUserMedia.bind(media);
  const waiting = new Map();
  let next = 0;
  port.addEventListener('message', (event) => {
    const [id, answer] = String(event.data).split(':');
    const done = waiting.get(id);
    if (done) { waiting.delete(id); done(answer === 'granted'); }
  });
  // Resolves true or false with the app's answer, or null once the page stops waiting.
  const prepare = (id) => new Promise((done) => {
    waiting.set(id, done);
    port.postMessage('prepare:' + id);
    setTimeout(() => {
      if (waiting.delete(id)) { port.postMessage('cancel:' + id); done(null); }
    }, 60000);
  });
  media.getUserMedia = async (constraints) => {
    if (!constraints || !constraints.audio) return open(constraints);
    const id = Date.now().toString(36) + '-' + (++next);
    const granted = await prepare(id);
    if (!granted) {
      if (granted === false) port.postMessage('denied-help:' + id);
      throw new DOMException('Microphone not allowed', 'NotAllowedError');
    }
    try {
      const stream = await open(constraints);
      if (window.__galrotorAdminMedia) window.__galrotorAdminMedia.keep(stream);
      return stream;
    } catch (error) {
      port.postMessage('error:' + id);
      throw error;
    }
  };
})();

// Keeps the microphone streams the page opens; pause() stops their audio tracks sending while the
// app is in the background, resume() lets them send again. Its value is true once the object stands.
(() => {
  if (!window.__galrotorAdminMedia) {
    const streams = new Set();
    const tracks = (enabled) => streams.forEach((stream) =>
      stream.getAudioTracks().forEach((track) => { track.enabled = enabled; }));
    const media = navigator.mediaDevices;
    const keep = (stream) => { if (stream.getAudioTracks().length) streams.add(stream); return stream; };
    if (media && media.getUserMedia) {
      const open = media.getUserMedia.bind(media);
      media.getUserMedia = (constraints) => open(constraints).then(keep);
    }
    Object.defineProperty(window, '__galrotorAdminMedia', {
      value: Object.freeze({ keep, pause: () => tracks(false), resume: () => tracks(true) }),
    });
  }
  return true;
})();

// Starts Plyr on #player and reports its events to the app through VideoPlayerJSInterFace.
(function () {
    var app = window.VideoPlayerJSInterFace;
    var player = new Plyr('#player', {
        fullscreen: { enabled: true, fallback: true, iosNative: false }
    });
    var events = {
        ready: 'onPlayerReady',
        play: 'onPlayButtonClicked',
        playing: 'onStartPlayback',
        pause: 'onPlaybackPaused',
        ended: 'onPlaybackEnded',
        enterfullscreen: 'enterFullscreen',
        exitfullscreen: 'exitFullScreen'
    };
    Object.keys(events).forEach(function (name) {
        player.on(name, function () {
            app[events[name]]();
        });
    });
})();

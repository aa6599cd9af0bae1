// Web page autoscroll, injected by WebpageView after the settings object
// __nvAutoScroll = {element, upSpeed, upDelay, downSpeed, downDelay}.
// The page scrolls down at downSpeed (pixels per second), waits downDelay seconds at the bottom,
// scrolls up at upSpeed, waits upDelay seconds at the top, and so on.
(function (conf) {
    if (window.__nvAutoScrollRunning) return;
    window.__nvAutoScrollRunning = true;
    var FRAME_MS = 40;
    var direction = 1;
    var waitUntil = Date.now() + conf.upDelay * 1000;
    var position = 0;

    function scroller() {
        if (conf.element === 'body') {
            return document.scrollingElement || document.documentElement || document.body;
        }
        return document.querySelector(conf.element) || document.scrollingElement || document.body;
    }

    function step() {
        var el = scroller();
        if (el) {
            var max = el.scrollHeight - el.clientHeight;
            var now = Date.now();
            if (max > 0 && now >= waitUntil) {
                var speed = direction > 0 ? conf.downSpeed : conf.upSpeed;
                position += direction * speed * FRAME_MS / 1000;
                if (position >= max) {
                    position = max;
                    direction = -1;
                    waitUntil = now + conf.downDelay * 1000;
                } else if (position <= 0) {
                    position = 0;
                    direction = 1;
                    waitUntil = now + conf.upDelay * 1000;
                }
                el.scrollTop = Math.round(position);
            }
        }
        setTimeout(step, FRAME_MS);
    }

    step();
})(__nvAutoScroll);

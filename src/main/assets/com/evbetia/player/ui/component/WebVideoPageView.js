// Injected by WebVideoPageView once the page is ready. It watches the page's video elements and
// asks the player (nvPageHandler) to start them, or to reload them after an error or a stall.
// The player then calls back __onPlayVideo() or __onReloadVideo() on the UI thread.
(function () {
    window.videoTestActive = true;
    var lastTime = -1;
    var stallCount = 0;

    function getVideos() {
        return document.getElementsByTagName('video');
    }

    function showDebug(text) {
        if (typeof SHOW_DEBUG_BOX === 'undefined' || !SHOW_DEBUG_BOX || document.body == null) return;
        var box = document.getElementById('nvDebugBox');
        if (!box) {
            box = document.createElement('div');
            box.id = 'nvDebugBox';
            box.style.cssText = 'position:fixed;left:0;top:0;z-index:99999;background:rgba(0,0,0,0.6);color:white;font:12px monospace;padding:4px';
            document.body.appendChild(box);
        }
        box.textContent = text;
    }

    window.__onPlayVideo = function () {
        var videos = getVideos();
        for (var i = 0; i < videos.length; i++) {
            var result = videos[i].play();
            if (result && result.catch) {
                result.catch(function (e) { console.log('VideoPage play failed: ' + e); });
            }
        }
    };

    window.__onReloadVideo = function () {
        var videos = getVideos();
        for (var i = 0; i < videos.length; i++) {
            videos[i].load();
        }
        lastTime = -1;
        stallCount = 0;
        window.__onPlayVideo();
    };

    function check() {
        if (!window.videoTestActive) return;
        var videos = getVideos();
        if (videos.length > 0) {
            var video = videos[0];
            showDebug('reload ' + window.nvPageReloadCount + ' state ' + video.readyState + ' paused ' + video.paused + ' time ' + video.currentTime);
            if (video.error) {
                nvPageHandler.invokeReloadVideo();
            } else if (video.paused && !video.ended && video.readyState >= 2) {
                nvPageHandler.invokePlayVideo();
            } else if (!video.paused && video.currentTime === lastTime) {
                // no progress while playing: reload after 5 checks
                stallCount++;
                if (stallCount >= 5) {
                    stallCount = 0;
                    nvPageHandler.invokeReloadVideo();
                }
            } else {
                stallCount = 0;
            }
            lastTime = video.currentTime;
        } else {
            showDebug('reload ' + window.nvPageReloadCount + ' no video');
        }
        setTimeout(check, 1000);
    }

    check();
})();

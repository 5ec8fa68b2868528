window.appVersion = 3;

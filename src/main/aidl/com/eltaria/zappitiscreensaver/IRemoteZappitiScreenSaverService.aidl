// The client's copy of the screen saver app's interface.
package com.eltaria.zappitiscreensaver;

interface IRemoteZappitiScreenSaverService {
    void resetTimer();
}

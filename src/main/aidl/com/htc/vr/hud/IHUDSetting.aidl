package com.htc.vr.hud;

import android.os.Bundle;

interface IHUDSetting {
    void doFunction(in Bundle b);
}

package com.htc.vr.core;

import android.os.Bundle;

interface IImmediateMessenger {
    void send(int code, in Bundle data);
}

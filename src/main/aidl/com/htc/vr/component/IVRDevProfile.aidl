package com.htc.vr.component;

import android.os.Bundle;

interface IVRDevProfile {
    Bundle load();
}

package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.IImmediateMessenger;

interface IStateLink {
    Bundle link(IImmediateMessenger downstream);
    void unlink(IImmediateMessenger downstream);
}

package com.htc.vr.core;

import com.htc.vr.core.IImmediateMessenger;

interface IEventLink {
    void link(IImmediateMessenger downstream);
    void unlink(IImmediateMessenger downstream);
}

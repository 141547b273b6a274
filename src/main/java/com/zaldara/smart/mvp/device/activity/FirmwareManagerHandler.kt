/*
 * Handler subclass with no overrides, so it behaves as a plain Handler.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Handler

internal class FirmwareManagerHandler : Handler()

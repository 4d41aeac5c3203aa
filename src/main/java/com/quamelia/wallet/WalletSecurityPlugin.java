package com.quamelia.wallet;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Keeps the wallet's window secure once the bridge loads the plugin: no screenshots, and hidden in
 * the recent-apps preview.
 */
@CapacitorPlugin(name = "WalletSecurity")
public class WalletSecurityPlugin extends Plugin {
    @Override public void load() { getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }
}

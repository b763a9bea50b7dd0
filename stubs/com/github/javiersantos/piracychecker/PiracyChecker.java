package com.github.javiersantos.piracychecker;

import android.content.Context;

import androidx.fragment.app.m_2;

import com.github.javiersantos.licensing.LibraryChecker;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PiracyChecker's checker: holds the settings and callbacks that LicenseChecker sets
 * (LicenseChecker runs the signature, installer and licence steps itself). The licence server
 * behind LibraryChecker always refuses, so b(false) is the answer a licence check gets.
 */
public final class PiracyChecker {

    /** Licence check through LibraryChecker on. */
    public boolean e;
    /** Signing certificate check on. */
    public boolean f;
    /** Installer check on. */
    public boolean g;
    /** The licence public key (Base64). */
    public String h;
    /** The expected signatures. */
    public String[] i;
    /** The accepted installers. */
    public final List<InstallerID> j = new ArrayList<>();
    /** Allow callback. */
    public PiracyChecker$callback$1 l;
    /** Do-not-allow callback. */
    public PiracyChecker$callback$2 m;
    /** Error callback. */
    public PiracyChecker$callback$3 n;
    /** The running licence check. */
    public LibraryChecker o;
    /** The checker's dialog, if one is shown. */
    public m_2 p;
    /** The context that is checked. */
    public Context q;

    public PiracyChecker(Context context) {
        this.q = context;
    }

    /** Drops the licence check. */
    public void a() {
        o = null;
    }

    /** Ends the check: allow when possibleSuccess, else do not allow (not licensed). */
    public void b(boolean possibleSuccess) {
        if (possibleSuccess) {
            if (l != null) {
                l.a.a();
            }
        } else if (m != null) {
            m.a.b(PiracyCheckerError.NOT_LICENSED, null);
        }
    }
}

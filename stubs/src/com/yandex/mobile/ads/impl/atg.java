// Stand-in for a Yandex Mobile Ads type (a loaded video ad), which no registry serves here; only
// MainThreadVideoAdListener names it.
package com.yandex.mobile.ads.impl;

public class atg {
}

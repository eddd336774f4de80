// Stand-in for React Native's autolinked package list: no third-party packages are linked here.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public final class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() { return new ArrayList<>(); }
}

// Stand-in for Baidu Frontia's FrontiaApplication: a plain Application base class (the cloud
// bootstrap it did has nothing to start here).
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}

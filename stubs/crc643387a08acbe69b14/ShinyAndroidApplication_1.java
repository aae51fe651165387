// Stand-in for the generated Java peer of the managed ShinyAndroidApplication<T> (a library of the
// managed side, not part of this project): a plain Application.
package crc643387a08acbe69b14;

import android.app.Application;

public class ShinyAndroidApplication_1 extends Application {
}

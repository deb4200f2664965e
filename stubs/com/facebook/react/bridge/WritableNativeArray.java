// Stand-in for React Native's WritableNativeArray: a list of plain values.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements ReadableArray {
}

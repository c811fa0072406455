package com.cyvotor.igo.javaclient.sdcard;

import java.util.HashMap;

/** The properties of one mount or block device. */
public class Karton extends HashMap<String, String> {
}

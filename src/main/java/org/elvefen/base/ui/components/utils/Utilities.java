package org.elvefen.base.ui.components.utils;

public class Utilities {
  /** Parses the first run of digits and '-' found in the text; 0 if none or invalid. */
  public static Integer parseInt(CharSequence value) {
    if (value == null) return 0;
    int val;
    int num = -1;
    int i = 0;
    try {
      for (i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);
        boolean isNum = ch == '-' || (ch >= '0' && ch <= '9');
        if (isNum && num < 0) {
          num = i;
        } else if (!isNum && num >= 0) {
          break;
        }
      }
      if (num < 0) {
        val = 0;
      } else {
        val = Integer.parseInt(value.subSequence(num, i).toString());
      }
    } catch (Exception ignore) {
      val = 0;
    }
    return val;
  }
}

/* Stand-in for the OAID SDK's native library libmsaoaidsec (not served here): empty, so that
   System.loadLibrary("msaoaidsec") finds a library; the SDK's Java stand-in does the work. */

/* Stand-in for the shared C++ runtime (libc++_shared.so) that the activity loads before the
 * engine. The engine stand-in needs nothing from it, so it is empty. */

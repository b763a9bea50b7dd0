/*
 * Stand-in for FMOD's native library "fmod", which VehicleActivity loads before "native-lib". The
 * app calls none of its functions itself (only native-lib would), so this library is empty: it
 * only has to load.
 */

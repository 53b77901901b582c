/* Stand-in for the native olog library that libLQMediaEffect links against; the engine stand-in needs nothing from it. */
void olog_stand_in(void) {}

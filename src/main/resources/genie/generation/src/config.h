// Configuration of the generated service: the number of servers and the Spread daemon to use.
#pragma once

// Servers are numbered 1..NUM_SERVERS.
#define NUM_SERVERS 5

// The Spread daemon to connect to: its port on this machine.
#define SPREAD_NAME "4803"

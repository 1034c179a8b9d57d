// Default script of an accessory: runs once each action period and leaves the accessory as it is.

package com.jetbrains.toolbox

/** The progress of one install, uninstall or change, handed to every [ApplicationHandler]. */
class ActionProgress

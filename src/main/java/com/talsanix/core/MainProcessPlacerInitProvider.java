package com.talsanix.core;

/**
 * Init provider for the application's main process.
 */
public class MainProcessPlacerInitProvider extends BasePlacerInitProvider {}

package com.talsanix.core;

/**
 * Init provider for the SDK's background process.
 */
public class BackgroundProcessPlacerInitProvider extends BasePlacerInitProvider {}

/*
 * Stand-in for the ad service's request (com.google.ads, a legacy ads SDK that no registry
 * serves). It carries nothing.
 */
package com.google.ads;

/**
 * Lacks the real request's keyword and test-device setters.
 */
public class AdRequest {
}

/*
 * Stand-in for the AdFit (Daum Ad@m) SDK's AdError, handed to OnAdFailedListener.
 */
package net.daum.adam.publisher.impl;

public class AdError {
}

/*
 * Stand-in for the IMS service's deregistration reason.
 */
package com.sec.ims;

public class ImsRegistrationError {
}

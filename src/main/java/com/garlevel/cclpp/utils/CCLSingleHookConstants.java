/*
 * Declares an interface with no members, so implementing it adds no constants.
 */
package com.garlevel.cclpp.utils;

public interface CCLSingleHookConstants 
{
}

/*
 * Declares an SM2 signing utility class that currently holds no members.
 */
package com.ralvalor.SafeKey.utils;

public class MiniPcieSm2SignUtils {


}

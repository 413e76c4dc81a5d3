/*
 * IOException subtype with no members of its own, so catch blocks can single out this case from
 * other I/O failures.
 */
package com.drarenex.statussaver.downloader.entity;

import java.io.IOException;

public class RangeRequestIgnoredException extends IOException {
}

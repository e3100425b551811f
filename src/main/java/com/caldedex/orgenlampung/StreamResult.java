package com.caldedex.orgenlampung;

// SKELETON: to be written (issue 7)
public class StreamResult {
}

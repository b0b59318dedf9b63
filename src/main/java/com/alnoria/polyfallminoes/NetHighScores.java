/*
 * Declares NetHighScores, an empty public class without fields or methods.
 */
package com.alnoria.polyfallminoes;

public class NetHighScores {
}

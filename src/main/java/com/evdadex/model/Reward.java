/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.evdadex.model;

public class Reward 
{
}

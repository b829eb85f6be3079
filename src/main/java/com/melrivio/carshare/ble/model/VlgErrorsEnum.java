package com.melrivio.carshare.ble.model;

/**
 * Error codes reported to the app. 2002-2008 come from the link and the action queue, 22xx from
 * refused trip commands and 23xx from refused direct commands.
 */
public enum VlgErrorsEnum {
    NO_ERROR,
    CODE_2002, CODE_2003, CODE_2004, CODE_2005, CODE_2006, CODE_2007, CODE_2008,
    CODE_2230,
    CODE_2240, CODE_2241, CODE_2242, CODE_2243, CODE_2244, CODE_2245, CODE_2246, CODE_2247,
    CODE_2250, CODE_2251, CODE_2252, CODE_2253, CODE_2254, CODE_2255,
    CODE_2260,
    CODE_2270, CODE_2271,
    CODE_2300, CODE_2301, CODE_2302, CODE_2303, CODE_2304, CODE_2305, CODE_2306, CODE_2307,
    CODE_9999
}

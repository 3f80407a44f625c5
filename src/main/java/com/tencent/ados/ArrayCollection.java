package com.tencent.ados;

import java.util.ArrayList;

/**
 * A collection kept in the order of adding.
 */
public class ArrayCollection<E> extends ArrayList<E> {
}

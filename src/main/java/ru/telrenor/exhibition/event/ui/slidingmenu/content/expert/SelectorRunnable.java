/*
 * Callback that receives the set of strings chosen in a selector.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import java.util.Set;

interface SelectorRunnable {
    public void run(Set<String> selections);
}

// Stand-in for the platform: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends AbstractGrid {
}

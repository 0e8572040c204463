/*
 * Click handler for one part of a module row. Each instance pairs a row holder with a kind and
 * reads the holder's adapter position at click time to fetch the ModuleBase from the presenter's
 * items. Kind 0 reports the module's identifier as a module click, kind 1 only logs it, and any
 * other kind reports it as a license click. Nothing happens when the presenter has no listener,
 * and exceptions are logged instead of thrown.
 */
package app.modules2;

import android.view.View;

import app.archive.Logger2;

public final class ModuleClickListener implements View.OnClickListener {
    public final ModuleListAdapter presenter;
    public final ModuleViewHolder holder;
    public final int kind;

    public ModuleClickListener(ModuleListAdapter presenter, ModuleViewHolder holder, int kind) {
        this.kind = kind;
        this.presenter = presenter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {

            case 0:
                // module click
                if (presenter.listener != null) {
                    try {
                        // The position is read on each click, not at bind time, so it follows row
                        // moves. It is -1 (RecyclerView.NO_POSITION) while the row has no adapter
                        // position, for example during removal, and then only a warning is logged.
                        int position = holder.getAdapterPosition();
                        if (position >= 0) {
                            // An index past the end of items, or an item that is not a ModuleBase,
                            // throws here and is caught below.
                            final ModuleBase module = (ModuleBase) presenter.items.get(position);
                            presenter.listener.onModuleClicked(module.identifier);
                        } else {
                            Logger2.warn("g", "onModuleClicked:: invalid index");
                        }
                    } catch (Exception ex) {
                        Logger2.error("g", ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                break;
            case 1:
                // description click
                if (presenter.listener != null) {
                    try {
                        int position = holder.getAdapterPosition();
                        if (position >= 0) {
                            final ModuleBase module = (ModuleBase) presenter.items.get(position);
                            Logger2.verbose("BaseMainActivity", "onModuleDescClicked: id=" + module.identifier);
                        } else {
                            Logger2.warn("g", "onModuleDescClicked:: invalid index");
                        }
                    } catch (Exception ex) {
                        Logger2.error("g", ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                break;
            default:
                // license click
                if (presenter.listener != null) {
                    try {
                        int position = holder.getAdapterPosition();
                        if (position >= 0) {
                            final ModuleBase module = (ModuleBase) presenter.items.get(position);
                            presenter.listener.onModuleLicenseClicked(module.identifier);
                        } else {
                            Logger2.warn("g", "onModuleLicenseClicked:: invalid index");
                        }
                    } catch (Exception ex) {
                        Logger2.error("g", ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
}

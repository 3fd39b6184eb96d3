package app.ui.adapters;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertController;

import app.api.ApiClient;
import app.api.ApiService;
import app.repo.Invite;
import app.repo.UserStore;

import e.s;
import e.x.c.j_2;

import it.prilezo.mymi.R;

import j.b.c.g;

import p.y;

/**
 * Asks for confirmation, then deletes the invite at the given position both on the server and
 * locally.
 */
public final class DeleteLongClickListener implements android.view.View.OnLongClickListener {
    public final PeopleAdapter adapter;
    public final int position;

    public DeleteLongClickListener(PeopleAdapter peopleAdapter, int i) {
        this.adapter = peopleAdapter;
        this.position = i;
    }

    @Override
    public final boolean onLongClick(View view) {
        g.a localBuilder = new g.a(this.adapter.context);
        localBuilder.a.d = this.adapter.context.getString(R.string.delete);
        localBuilder.a.f = this.adapter.context.getString(R.string.do_you_want_to_delete_this_person_questionmark);
        localBuilder.a.g = localBuilder.a.a.getText(R.string.yes);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ApiClient apiClient = ApiClient.INSTANCE;
                String inviteId = ((Invite) DeleteLongClickListener.this.adapter.device.getAssociatedPeople().get(DeleteLongClickListener.this.position)).getInviteCode();
                j_2.e(inviteId, "inviteId");
                ApiService service = ApiClient.service;
                UserStore userStore = UserStore.INSTANCE;
                String id = UserStore.user.getId();
                // The server result is ignored. The local entry is removed at once, even if the
                // request fails.
                service.deleteInvite(inviteId, id == null ? "" : id).G(new p.f<s>() {
                    @Override
                    public void a(p.d<s> call, y<s> response) {
                        j_2.e(call, "call");
                        j_2.e(response, "response");
                    }

                    @Override
                    public void b(p.d<s> call, Throwable t) {
                        j_2.e(call, "call");
                        j_2.e(t, "t");
                    }
                });
                DeleteLongClickListener.this.adapter.device.getAssociatedPeople().remove(DeleteLongClickListener.this.position);
                // The whole list is refreshed, so the position-based handlers are bound again.
                DeleteLongClickListener.this.adapter.a.b();
                UserStore.INSTANCE.save();
            }
        };
        AlertController.b_2 dialogParams = localBuilder.a;
        dialogParams.h = onClickListener;
        localBuilder.a.i = localBuilder.a.a.getText(R.string.no);
        localBuilder.a.j = NoOpDialogListener.INSTANCE;
        localBuilder.a().show();
        return true;
    }
}

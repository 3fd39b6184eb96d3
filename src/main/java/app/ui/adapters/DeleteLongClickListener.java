/*
 * Handles a long press on a person row by asking in a yes/no dialog whether to delete that person.
 * On yes, it reads the invite code of the person at the stored position and queues a deleteInvite
 * call with the user id. It then removes the person from the device's list at once, refreshes the
 * adapter and saves the user store. The reply only has its arguments null-checked, and the local
 * removal does not wait for it.
 */
package app.ui.adapters;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiClient;
import app.api.ApiService;
import app.repo.UserStore;

import it.prilezo.mymi.R;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DeleteLongClickListener implements android.view.View.OnLongClickListener {
    public final PeopleAdapter adapter;
    public final int position;

    public DeleteLongClickListener(PeopleAdapter peopleAdapter, int position) {
        this.adapter = peopleAdapter;
        // The index is fixed when PeopleAdapter binds the row and is used both to read the invite
        // code and to remove the entry.
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View view) {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.adapter.context);
        localBuilder.setTitle(this.adapter.context.getString(R.string.delete));
        localBuilder.setMessage(this.adapter.context.getString(R.string.do_you_want_to_delete_this_person_questionmark));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // checkNotNullParameter throws if the person has no invite code, so no request is
                // sent and nothing is removed.
                String inviteId = DeleteLongClickListener.this.adapter.device.getAssociatedPeople().get(DeleteLongClickListener.this.position).getInviteCode();
                Intrinsics.checkNotNullParameter(inviteId, "inviteId");
                ApiService service = ApiClient.service;
                String id = UserStore.user.getId();
                service.deleteInvite(inviteId, id == null ? "" : id).enqueue(new Callback<Unit>() {
                    @Override
                    public void onResponse(Call<Unit> call, Response<Unit> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");
                    }

                    @Override
                    public void onFailure(Call<Unit> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                    }
                });
                DeleteLongClickListener.this.adapter.device.getAssociatedPeople().remove(DeleteLongClickListener.this.position);
                // Rebinding every row hands each remaining row a listener with its new position
                // after the shift.
                DeleteLongClickListener.this.adapter.notifyDataSetChanged();
                // Persists the shortened list so the deletion survives without waiting for the
                // server.
                UserStore.save();
            }
        };
        localBuilder.setPositiveButton(R.string.yes, onClickListener);
        localBuilder.setNegativeButton(R.string.no, NoOpDialogListener.INSTANCE);
        localBuilder.create().show();
        // Returning true consumes the long click so no ordinary click follows it.
        return true;
    }
}

package com.caldedex.orgenlampung;

import android.widget.Toast;

final class Audioplayer_1611213206_38d9b80f9c$19
  implements Runnable
{

  final Audioplayer_1611213207_61e304d0d2 this$0;

  Audioplayer_1611213206_38d9b80f9c$19( Audioplayer_1611213207_61e304d0d2 Audioplayer_1611213206_38d9b80f9c)
  {
    this$0 = Audioplayer_1611213206_38d9b80f9c;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is removed before the toast; the 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

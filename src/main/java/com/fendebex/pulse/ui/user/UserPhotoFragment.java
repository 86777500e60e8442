/*
 * Shows the profile-photo step of a sign-up flow that the parent UserParentFragment drives. The
 * image comes from the parent's URI; without one, a placeholder is tinted with the theme's
 * highlight color. The photo button opens CameraActivity through the hosting activity, and
 * setPhoto is how a new image reaches the view. The finish button hands control back to the parent
 * through signUpMore().
 */
package com.fendebex.pulse.ui.user;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.desmond.squarecamera.CameraActivity;
import com.obroro.fendebex.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPhotoFragment extends Fragment {

    Button finishButton;
    CircleImageView photoImageView;

    public static UserPhotoFragment newInstance() {
        return new UserPhotoFragment();
    }

    public UserPhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_photo,
            container, false);

        int highlightColor;

        // Theme highlight color, with -1 as the fallback when the attribute is not resolved; the
        // TypedArray is recycled after reading.
        TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.SBHighLightColor});
        highlightColor = a.getColor(0, -1);
        a.recycle();

        photoImageView = (CircleImageView) rootView.findViewById(R.id.photoImageView);
        // Both this line and the finish button need the parent fragment to be a
        // UserParentFragment.
        Uri uri = ((UserParentFragment) getParentFragment()).getImageUri();
        if (uri != null) {
            photoImageView.setImageURI(uri);
        } else {
            // The tint is the placeholder look when there is no image; setPhoto clears it.
            photoImageView.setColorFilter(highlightColor);
        }

        finishButton = (Button) rootView.findViewById(R.id.nextButton);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(
                getResources().getString(R.string.USER_SETUP_NAVTITLE_PROFILE_PICTURE));

        // Finishing goes through the parent's signUpMore(); this fragment saves nothing itself.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserParentFragment) getParentFragment()).signUpMore();
            }
        });

        Button photoButton = (Button) rootView.findViewById(R.id.photoButton);

        // The camera is started from the activity with request code 0, so the activity's
        // onActivityResult gets the result, not this fragment.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Launch Camera To capture a photo
                getActivity().startActivityForResult(
                    new Intent(getActivity(), CameraActivity.class),
                    0);
            }
        });

        return rootView;
    }

    /**
     * Works only after onCreateView has assigned photoImageView. It removes the placeholder tint
     * before showing the new image.
     */
    public void setPhoto(Uri imageUri) {

        photoImageView.clearColorFilter();
        photoImageView.setImageURI(imageUri);
    }
}

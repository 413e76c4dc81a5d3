/*
 * Orders videos found on a page so the preferred download comes first. A positive size on either
 * side decides by size alone, larger first. Otherwise each name gets a rank from its resolution
 * tag or an m3u8 extension, and names ending in "_fb.mp4" lose their rank. If neither side has a
 * rank, the URL path (/mp4/ over /3gp/) is tried. Ranked videos beat unranked ones, then .mp4
 * names beat others; null arguments or any exception compare as equal.
 */
package com.drarenex.statussaver.browser.utils;

import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;

import java.util.Comparator;

public class WebPageVideoSorter implements Comparator<IEmbededVideo> {
    @Override
    public int compare(IEmbededVideo videoObject1, IEmbededVideo videoObject2) {
        try {
            if (videoObject1 != null && videoObject2 != null) {
                String videoName1 = videoObject1.getName().toLowerCase();
                String videoName2 = videoObject2.getName().toLowerCase();
                int videoQuality1 = -1;
                int videoQuality2 = -1;

                // Size wins whenever either size is positive: 5000 against 0 returns
                // Long.compare(0, 5000) = -1, so the sized video comes first.
                if(videoObject2.getSize()>0 || videoObject1.getSize()>0)
                {
                    return Long.compare(videoObject2.getSize(),videoObject1.getSize());
                }
                // A higher rank means earlier in the order. m3u8 is checked first, so
                // "x_720p.m3u8" gets 11, not 9, and 1440p ties with m3u8 at 11.
                if (videoName1.contains(".m3u8")) {
                    videoQuality1 = 11;
                }
                else  if (videoName1.contains("1080p")) {
                    videoQuality1 = 10;
                } else if (videoName1.contains("720p")) {
                    videoQuality1 = 9;
                } else if (videoName1.contains("480p")) {
                    videoQuality1 = 8;
                } else if (videoName1.contains("360p")) {
                    videoQuality1 = 7;
                } else if (videoName1.contains("240p")) {
                    videoQuality1 = 6;
                } else if (videoName1.contains("144p")) {
                    videoQuality1 = 5;
                }
                else if (videoName1.contains("1440p")) {
                    videoQuality1 = 11;
                }
                else if (videoName1.contains("2160p")) {
                    videoQuality1 = 12;
                }
                if (videoName2.contains(".m3u8")) {
                    videoQuality2 = 11;
                }
                else  if (videoName2.contains("1080p")) {
                    videoQuality2 = 10;
                }
                else if (videoName2.contains("720p")) {
                    videoQuality2 = 9;
                } else if (videoName2.contains("480p")) {
                    videoQuality2 = 8;
                } else if (videoName2.contains("360p")) {
                    videoQuality2 = 7;
                } else if (videoName2.contains("240p")) {
                    videoQuality2 = 6;
                } else if (videoName2.contains("144p")) {
                    videoQuality2 = 5;
                }
                else if (videoName2.contains("1440p")) {
                    videoQuality2 = 11;
                }
                else if (videoName2.contains("2160p")) {
                    videoQuality2 = 12;
                }

                // Names ending in "_fb.mp4" drop back to unranked even when they carry a
                // resolution tag.
                if(videoName1.endsWith("_fb.mp4"))
                {
                    videoQuality1=-1;
                }
                if(videoName2.endsWith("_fb.mp4"))
                {
                    videoQuality2=-1;
                }
                 // Only when both are unranked does the URL path supply a rank: "/mp4/" gives 2
                 // and "/3gp/" gives 1.
                 if(videoQuality1==-1 && videoQuality2==-1)
                {
                    String videoUrl1=videoObject1.getUrl();
                    String videoUrl2=videoObject2.getUrl();
                    if(videoUrl1!=null)
                    {
                        if(videoUrl1.contains("/mp4/"))
                        {
                            videoQuality1=2;
                        }
                        else if(videoUrl1.contains("/3gp/"))
                            videoQuality1=1;
                    }
                     if(videoUrl2!=null)
                     {
                         if(videoUrl2.contains("/mp4/"))
                         {
                             videoQuality2=2;
                         }
                         else if(videoUrl2.contains("/3gp/"))
                             videoQuality2=1;
                     }
                }
                // When both are ranked, 1080p (10) against 720p (9) gives Long.compare(9, 10) =
                // -1, so the 1080p video comes first.
                if (videoQuality1 > -1 && videoQuality2 > -1) {
                    return Long.compare(videoQuality2, videoQuality1);
                } else if (videoQuality1 > -1) {
                    return -1;
                } else if (videoQuality2 > -1) {
                    return 1;
                }

                // When neither is ranked, a name ending in .mp4 goes ahead of one that does not.
                if (videoName2.endsWith(".mp4") && !videoName1.endsWith(".mp4")) {
                    return 1;
                } else if (!videoName2.endsWith(".mp4") && videoName1.endsWith(".mp4")) {
                    return -1;
                }
                // Both sizes are zero or less here, so this last step orders by those non-positive
                // sizes and usually returns 0.
                return Long.compare(videoObject2.getSize(),videoObject1.getSize());
            }
        } catch (Exception e) {
        }
        return 0;
    }
}

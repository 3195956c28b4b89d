package com.ralrato.setting;

import java.util.List;

/** Stand-in for the engine SDK's settings of one recording or scoring, keeping what it is given. */
public class RecordSetting {
  public String coreType;
  public String recordFilePath;
  public String recordName;
  public String coreProvideType;
  public int seek;
  public int ref_length;
  public boolean autoRetry;
  public boolean forceRecord;
  public List<String> errIds;
  public boolean needSoundIntensity;
  public String audioType;
  public int sampleRate;
  public String compress;
  public int max_ogg_delay;
  public int serverTimeout;
  public int duration;
  public int durationInterval;
  public int chunkSize;
  public String customized_sig_url;
  public String customized_sig;
  public String request;

  public void setCoreType(String coreType) { this.coreType = coreType; }

  public void setRecordFilePath(String recordFilePath) { this.recordFilePath = recordFilePath; }

  public void setRecordName(String recordName) { this.recordName = recordName; }

  public void setCoreProvideType(String coreProvideType) { this.coreProvideType = coreProvideType; }

  public void setSeek(int seek) { this.seek = seek; }

  public void setRef_length(int ref_length) { this.ref_length = ref_length; }

  public void setAutoRetry(boolean autoRetry) { this.autoRetry = autoRetry; }

  public void setForceRecord(boolean forceRecord) { this.forceRecord = forceRecord; }

  public void setErrIds(List<String> errIds) { this.errIds = errIds; }

  public void setNeedSoundIntensity(boolean need) { this.needSoundIntensity = need; }

  public void setAudioType(String audioType) { this.audioType = audioType; }

  public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

  public void setCompress(String compress) { this.compress = compress; }

  public void setMax_ogg_delay(int max_ogg_delay) { this.max_ogg_delay = max_ogg_delay; }

  public void setServerTimeout(int serverTimeout) { this.serverTimeout = serverTimeout; }

  public void setDuration(int duration) { this.duration = duration; }

  public void setDurationInterval(int durationInterval) { this.durationInterval = durationInterval; }

  public void setChunkSize(int chunkSize) { this.chunkSize = chunkSize; }

  public void setCustomized_sig_url(String url) { this.customized_sig_url = url; }

  public void setCustomized_sig(String customized_sig) { this.customized_sig = customized_sig; }

  public void setRequest(String request) { this.request = request; }
}
